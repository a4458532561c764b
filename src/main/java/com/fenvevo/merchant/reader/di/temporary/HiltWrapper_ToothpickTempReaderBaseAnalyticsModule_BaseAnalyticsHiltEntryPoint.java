package com.fenvevo.merchant.reader.di.temporary;

import af.a_2;

/**
 * Adds no members of its own. It only re-exposes the base analytics entry point interface.
 */
@a_2
public interface HiltWrapper_ToothpickTempReaderBaseAnalyticsModule_BaseAnalyticsHiltEntryPoint
    extends ToothpickTempReaderBaseAnalyticsModule.BaseAnalyticsHiltEntryPoint {
}
