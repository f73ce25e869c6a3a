package com.raltedex.stub;

/**
 * The stub server's acts of one area; the constructor registers them.
 */
class OrderActs {
	private final StubServer server;

	OrderActs(StubServer server) {
		this.server = server;
	}
}
