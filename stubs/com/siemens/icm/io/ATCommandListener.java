// Stand-in for the TC65 module's API type: the receiver of unsolicited AT results and line changes.
package com.siemens.icm.io;

public interface ATCommandListener {
    void ATEvent(String Event);

    void RINGChanged(boolean SignalState);

    void DCDChanged(boolean SignalState);

    void DSRChanged(boolean SignalState);

    void CONNChanged(boolean SignalState);
}
