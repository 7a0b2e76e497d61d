package com.drarerex.xylibrary.takephoto.model;

/** The argument of InvokeListener.invoke; nothing in the app carries data in it yet. */
public class InvokeParam {
}
