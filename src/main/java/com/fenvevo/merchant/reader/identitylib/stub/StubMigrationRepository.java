/*
 * Empty implementation of the member-less MigrationTrialRepository interface, with nothing to
 * override.
 */
package com.fenvevo.merchant.reader.identitylib.stub;

import com.fenvevo.migration.MigrationTrialRepository;

public class StubMigrationRepository implements MigrationTrialRepository {
}
