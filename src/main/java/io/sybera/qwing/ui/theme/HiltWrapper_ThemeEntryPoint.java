package io.sybera.qwing.ui.theme;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

/**
 * SingletonC implements this, so ThemeEntryPoint's securePrefs() is answered from the root
 * component.
 */
@EntryPoint
@InstallIn(SingletonComponent.class)
public interface HiltWrapper_ThemeEntryPoint extends ThemeEntryPoint {
}
