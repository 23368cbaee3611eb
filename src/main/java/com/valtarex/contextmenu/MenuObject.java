package com.valtarex.contextmenu;

/**
 * One entry of a context menu. Only used as a list element type so far.
 */
public class MenuObject {
}
