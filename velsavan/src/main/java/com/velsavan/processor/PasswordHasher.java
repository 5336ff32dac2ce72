package com.velsavan.processor;

import org.mindrot.jbcrypt.BCrypt;

public class PasswordHasher {
    // The workload factor for BCrypt algorithm, higher values mean more computational cost and security
    private static final int BCRYPT_ROUNDS = 12;

    /**
     * Generate a BCrypt hash of the provided password.
     *
     * @param password The plain text password to be hashed.
     * @return The hashed password.
     */
    public static String hash(String password) {
        // Generate a salt with the specified workload factor and hash the password with the salt
        return BCrypt.hashpw(password, BCrypt.gensalt(BCRYPT_ROUNDS));
    }

    /**
     * Check if the provided plain text password corresponds to the given BCrypt hash.
     *
     * @param password The plain text password to be checked.
     * @param hashed   The BCrypt hash to compare against.
     * @return true if the password matches the hash, false otherwise.
     * @throws IllegalArgumentException if the hash does not start with the BCrypt prefix.
     */
    public static boolean checkPassword(String password, String hashed) {
        // Ensure the hash is in the correct BCrypt format
        if (null == hashed || !hashed.startsWith("$2a$")) {
            throw new IllegalArgumentException("Invalid hash provided for comparison");
        }
        // Verify the password against the hash
        return BCrypt.checkpw(password, hashed);
    }

}
