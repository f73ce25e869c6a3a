package com.raltedex.stub;

/**
 * The stub server's acts of one area; the constructor registers them.
 */
class CartActs {
	private final StubServer server;

	CartActs(StubServer server) {
		this.server = server;
	}
}
