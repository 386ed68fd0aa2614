package com.oplus.rensalia.plugin.nlpCws;

public final class R {
  private R() {
  }
}
