package expo.modules.vaumediaedit;

public final class R {
  private R() {}
}
