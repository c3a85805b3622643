package com.pririto.custom.dao;

public class DaoMaster  {
}
