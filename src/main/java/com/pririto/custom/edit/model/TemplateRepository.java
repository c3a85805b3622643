package com.pririto.custom.edit.model;

public class TemplateRepository {
}
