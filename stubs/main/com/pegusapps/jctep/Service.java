// Stand-in for the Worldline C-TEP library (com.pegusapps.jctep), which no registry serves; written from
// the calls of app.worldline.WorldlinePlugin and SaleCallback. A C-TEP service that terminals connect to.
package com.pegusapps.jctep;

public interface Service {
    void startService();

    void stopService();
}
