/*
 * Holds a shared error message constant, the text "Big File".
 */
package com.baidu.music.plugin.debug.utils;

public class ErrorInfo {
    public static final String TOO_BIG_FILE = "Big File";
}
