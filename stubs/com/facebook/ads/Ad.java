/*
 * Stand-in for the ad service's SDK, which no registry serves and which is not rebuilt here: the
 * type of every ad that its listeners are handed.
 */
package com.facebook.ads;

/**
 * Empty in this stub; the SDK's Ad declares methods such as destroy().
 */
public interface Ad {
}
