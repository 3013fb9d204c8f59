// Stand-in for the TC65 module's API type: a connection to the I2C bus.
package com.siemens.icm.io;

import javax.microedition.io.StreamConnection;

public interface I2cBusConnection extends StreamConnection {
}
