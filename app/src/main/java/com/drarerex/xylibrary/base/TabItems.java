/*
 * Abstract base with no state; its only constructor is public and empty.
 */
package com.drarerex.xylibrary.base;

public abstract class TabItems {

    public TabItems() {

    }
}
