package peltavo.android;

public final class R {
  private R() { }
}
