package com.pririto.custom.dao;

public class ArticleDraftDao  {
}
