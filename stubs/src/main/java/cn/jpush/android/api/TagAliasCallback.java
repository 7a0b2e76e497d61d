// Stand-in for the JPush SDK's TagAliasCallback (not served by any registry): the answer to JPushInterface.setAlias.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    /** code 0 means success; alias and tags are what the request carried. */
    void gotResult(int code, String alias, Set<String> tags);
}
