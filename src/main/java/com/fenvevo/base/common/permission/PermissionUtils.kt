/*
 * A class with no constructor parameters, fields or methods.
 */
package com.fenvevo.base.common.permission

class PermissionUtils
