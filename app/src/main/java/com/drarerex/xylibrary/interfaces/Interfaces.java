/*
 * Groups generic callback interfaces, all extending Serializable: a value-to-string formatter, a
 * commit and cancel pair, and single-argument callbacks with and without a return value.
 */
package com.drarerex.xylibrary.interfaces;

import java.io.Serializable;

public class Interfaces {

    @FunctionalInterface
    public interface OnStringData<T> extends Serializable {
        String getDataString(T data);
    }
    public interface OnCommitListener<T> extends Serializable {
        void onCommit(T data);

        void onCancel(T data);
    }

    /**
     * 有返回值接口
     *
     * @param <T>
     */
    @FunctionalInterface
    public interface FeedBack<T> extends Serializable {
        /**
         * Returns Object, so callers must cast the result themselves.
         */
        Object go(T data);
    }

    /**
     * 无返回值接口
     *
     * @param <T>
     */
    @FunctionalInterface
    public interface CB<T> extends Serializable {
        void go(T data);

    }


}
