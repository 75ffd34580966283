package com.elvorix.asset;

/**
 * Settings of the splash screen. SplashScreen keeps a field of this type and reads nothing from
 * it: the images are splash_0, splash_1, ... and each stays 2 s.
 */
public class SplashConfig {
}
