package io.sybera.qwing.ui.screens.contacts

/**
 * Log tag string for messages written from this file.
 */
private const val TAG = "ContactsVM"
