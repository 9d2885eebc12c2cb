package de.cysatro.vce.utils;

/** One result held by ResultQueue. */
public class EPResult {

	private final String result;

	public EPResult(String result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return result;
	}
}
