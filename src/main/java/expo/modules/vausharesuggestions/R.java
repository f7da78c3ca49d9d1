package expo.modules.vausharesuggestions;

public final class R {
  private R() {}
}
