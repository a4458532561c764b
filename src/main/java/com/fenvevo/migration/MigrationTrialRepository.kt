/*
 * Marker interface with no members; StubMigrationRepository implements it with an empty body.
 */
package com.fenvevo.migration

interface MigrationTrialRepository
