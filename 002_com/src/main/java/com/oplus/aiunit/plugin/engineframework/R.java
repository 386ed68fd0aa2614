package com.oplus.aiunit.plugin.engineframework;

public final class R {
  private R() {
  }
}
