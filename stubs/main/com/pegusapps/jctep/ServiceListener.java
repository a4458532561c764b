// Stand-in for the Worldline C-TEP library (com.pegusapps.jctep), which no registry serves; written from
// the calls of app.worldline.WorldlinePlugin and SaleCallback. Told of each terminal that connects to a service.
package com.pegusapps.jctep;

public interface ServiceListener {
    void onTerminalAdded(Terminal terminal);
}
