package com.pririto.custom.article;

public class SectionModel  {
}
