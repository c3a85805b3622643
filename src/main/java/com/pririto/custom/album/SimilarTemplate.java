package com.pririto.custom.album;

public class SimilarTemplate  {
}
