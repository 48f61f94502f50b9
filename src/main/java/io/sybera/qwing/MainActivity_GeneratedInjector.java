/*
 * Interface that lets the activity component fill the injected fields of MainActivity.
 */
package io.sybera.qwing;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mObject);
}
