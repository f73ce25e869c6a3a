package com.raltedex.stub;

/**
 * The stub server's acts of one area; the constructor registers them.
 */
class AccountActs {
	private final StubServer server;

	AccountActs(StubServer server) {
		this.server = server;
	}
}
