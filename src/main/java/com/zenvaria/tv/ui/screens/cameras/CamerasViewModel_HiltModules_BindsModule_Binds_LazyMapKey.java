package com.zenvaria.tv.ui.screens.cameras;

/**
 * The string must equal CamerasViewModel's fully qualified class name to match the key.
 */
public final class CamerasViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CamerasViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenvaria.tv.ui.screens.cameras.CamerasViewModel";
}
