package com.mivalor.areafiltering;

/**
 * This is just a tag interface. It denotes an object which can be rendered.
 *
 */
public interface Renderable {}
