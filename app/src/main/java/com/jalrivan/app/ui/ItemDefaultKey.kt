package com.jalrivan.app.ui

// Default per-item lambda of the lazy list: every item maps to null.
val itemDefaultKey: (Any?) -> Any? = { null }
