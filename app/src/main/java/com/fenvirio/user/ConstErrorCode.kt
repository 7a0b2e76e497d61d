/*
 * Holds the error code 5016, named for insufficient storage space.
 */
package com.fenvirio.user

/**
 * 错误码集合
 */

class ConstErrorCode {

    companion object {

        /**
         * 错误码，存储空间大小不足
         */
        val NOT_ENOUGH_STORAGE = 5016
    }

}
