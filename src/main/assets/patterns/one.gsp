pattern one
