package com.jalsatec.gateway

/** One active SIM subscription. */
data class Sim(val slot: Int, val subscriptionId: Int, val carrier: String, val number: String)
