/*
 * Empty marker class with no members or behavior of its own.
 */
package io.sybera.qwing;

public final class QwingApp_ComponentTreeDeps {
}
