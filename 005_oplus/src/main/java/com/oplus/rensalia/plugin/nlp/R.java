package com.oplus.rensalia.plugin.nlp;

public final class R {

  private R() {
  }
}
