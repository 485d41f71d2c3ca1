package unnamed;

import app.Theme;

final class VersionedBlob extends Theme {
  VersionedBlob(final InputCodeDialog screen, final byte[] data) {
    super(data);
  }

  public final int getFormatCode() {
    // Fixed format code that identifies this theme blob subtype to callers.
    return 4901617;
  }
}
