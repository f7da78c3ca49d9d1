package expo.modules.vaucrypto;

public final class R {
  private R() {}
}
