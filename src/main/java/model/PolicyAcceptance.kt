package model

/** The policy version the user accepted. */
class PolicyAcceptance(val acceptedPolicyVersion: Int)
