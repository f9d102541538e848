package br.com.zenmeren.dfeholder.enums;

/**
 * Stand-in for the maker's fiscal-document library: the operations on a document.
 */
public enum OPERACAO {
    EVENTO
}
