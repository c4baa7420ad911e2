package com.garlerex.connector.sdk.model

/** The constant values the server keeps for one access token. */
class ConstantValues(val authenticationToken: String, val data: List<ConstantValue>)

/** One constant value; createdAt is the server's time stamp, value a Long, Double, Boolean or String. */
class ConstantValue(val createdAt: String, val dailyDynamicValueType: Int, val value: Any?, val valueType: String)
