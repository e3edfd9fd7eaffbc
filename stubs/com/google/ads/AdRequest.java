package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's AdRequest, which no registry serves: a generic request that
 * carries nothing.
 */
public class AdRequest {
}
