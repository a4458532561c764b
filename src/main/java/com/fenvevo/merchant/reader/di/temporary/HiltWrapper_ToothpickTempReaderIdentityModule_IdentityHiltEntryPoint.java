/*
 * Hilt entry point that inherits the identity entry point from ToothpickTempReaderIdentityModule
 * and declares nothing more.
 */
package com.fenvevo.merchant.reader.di.temporary;

import dagger.hilt.EntryPoint;

@EntryPoint
public interface HiltWrapper_ToothpickTempReaderIdentityModule_IdentityHiltEntryPoint
    extends ToothpickTempReaderIdentityModule.IdentityHiltEntryPoint {
}
