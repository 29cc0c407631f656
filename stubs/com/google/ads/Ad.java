// Stand-in for the ad service's SDK (not served): an ad that a listener is told about.
package com.google.ads;

public interface Ad {
}
