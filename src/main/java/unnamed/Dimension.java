package unnamed;

/**
 * Width and height, compared by value.
 */
public final class Dimension {
	/**
	 * 宽度
	 */
	private int width;

	/**
	 * 高度
	 */
	private int height;

	/**
	 * Creates a new instance of Dimension
	 */
	public Dimension() {
	}

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Accessor for the width attribute.
	 *
	 * @param width
	 *            The new width value.
	 */
	public final void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Accessor for the height attribute.
	 *
	 * @param height
	 *            The new height value.
	 */
	public final void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Accessor for the width attribute.
	 *
	 * @return width.
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Accessor for the height attribute.
	 *
	 * @return height.
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Returns String representation of the Dimension object.
	 *
	 * @return String representation of the Dimension object.
	 */
	public final String toString() {
		return "width = " + width + " height = " + height;
	}
	/**
	 * Overriden hashCode method.
	 * @return result of the calculation.
	 */
	public final int hashCode() {
		int result = 70;

		// For 10x20: ((70+143+10)*71)+20 = 15853.
		result = ((result + 143 + width) * 71) + height;

		return result;
	}
	/**
	 * Overriden equals method.
	 * @param anotherObject the another Object to compare with.
	 * @return boolean flag telling if the objects are considered equal.
	 */
	public final boolean equals(Object anotherObject) {
		// null or an object of another class is not equal.
		if ((anotherObject instanceof Dimension) &&
				(((Dimension) anotherObject).width == width) &&
				(((Dimension) anotherObject).height == height)) {
			return true;
		} else {
			return false;
		}
	}

}
