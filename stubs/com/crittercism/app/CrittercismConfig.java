// Stand-in for the Crittercism crash SDK's configuration object (com.crittercism.app), which is
// not served here. CrittercismBridge creates it by reflection as the default configuration.
package com.crittercism.app;

public class CrittercismConfig
{
}
