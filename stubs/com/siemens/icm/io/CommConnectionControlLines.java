// Stand-in for the TC65 module's API type: the control lines of a serial port (ASC0/ASC1).
package com.siemens.icm.io;

import java.io.IOException;

public interface CommConnectionControlLines {
    void setDSR(boolean SignalState) throws IOException;

    void setRING(boolean SignalState) throws IOException;

    boolean getDTR() throws IOException;
}
