/*
 * Sign request type for ledgers; it adds no fields to SignRequest.
 */
package com.lordenex.signer.model;

public class LedgerRequest extends SignRequest {
}
