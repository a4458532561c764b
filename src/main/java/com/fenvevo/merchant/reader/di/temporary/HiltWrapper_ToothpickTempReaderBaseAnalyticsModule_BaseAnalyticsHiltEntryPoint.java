/*
 * Hilt entry point that inherits the base analytics entry point nested in
 * ToothpickTempReaderBaseAnalyticsModule and adds no methods.
 */
package com.fenvevo.merchant.reader.di.temporary;

import dagger.hilt.EntryPoint;

@EntryPoint
public interface HiltWrapper_ToothpickTempReaderBaseAnalyticsModule_BaseAnalyticsHiltEntryPoint
    extends ToothpickTempReaderBaseAnalyticsModule.BaseAnalyticsHiltEntryPoint {
}
