package br.com.zenmeren.http.integrador.v2.controllers;

// Marker interface for the controllers package.
public interface ControllersPackage {
}
