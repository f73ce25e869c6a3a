package com.raltedex.stub;

/**
 * The stub server's acts of one area; the constructor registers them.
 */
class BrowseActs {
	private final StubServer server;

	BrowseActs(StubServer server) {
		this.server = server;
	}
}
