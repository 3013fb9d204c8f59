// Stand-in for the TC65 module's API type: the module's own watchdog (the code only declares a field of it).
package com.siemens.icm.misc;

public class Watchdog {
}
