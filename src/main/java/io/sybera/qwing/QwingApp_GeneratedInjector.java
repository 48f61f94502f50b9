/*
 * Interface that lets the application component inject fields into the QwingApp instance.
 */
package io.sybera.qwing;

public interface QwingApp_GeneratedInjector {
  void injectQwingApp(QwingApp qwingApp);
}
