/*
 * Pairs a status summary with its production, which is typed as ProjectNew.Production rather than
 * the top-level Production.
 */
package com.valtarex.sync;

public class ProductionStatusResponse {
    public ProjectNew.Production Production;
    public ProductionStatus data;
    public String message;
}
