package com.zenvaria.tv.ui.screens.cameras;

/**
 * The name must equal CamerasViewModel's fully qualified class name, as in BindsModule.
 */
public final class CamerasViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CamerasViewModel keepFieldType;

  public static String lazyClassKeyName = "com.zenvaria.tv.ui.screens.cameras.CamerasViewModel";
}
