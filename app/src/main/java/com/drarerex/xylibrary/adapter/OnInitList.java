/*
 * Declares a single supplier of a raw List whose loading may throw any checked exception.
 */
package com.drarerex.xylibrary.adapter;

import java.util.List;

public interface OnInitList {
    List getList() throws Exception;

}
