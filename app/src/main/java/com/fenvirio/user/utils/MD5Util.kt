/*
 * Computes a string's MD5 hex digest; %02x prints a negative byte such as -1 as ff.
 */
package com.fenvirio.user.utils

import java.security.MessageDigest

class MD5Util {
    companion object {

        //UTF-8 字节的 MD5，32 位小写十六进制
        fun MD5(s: String): String =
                MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
                        .joinToString("") { String.format("%02x", it) }
    }
}
