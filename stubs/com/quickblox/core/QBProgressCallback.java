// QuickBlox SDK stand-in (client of the stub server): progress of an upload or download, 0 to 100.
package com.quickblox.core;

public interface QBProgressCallback {

    void onProgressUpdate(int progress);
}
